/*
 * Sends HtmlFetchTask results for one AudioItem to Audio257746: a result shows the stream's track
 * info, and errors with codes -3 or -1 store the message in lastBadHtml.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257746ResultCallback implements HtmlFetchTask.ResultCallback
{
    Audio257746ResultCallback(Audio257746 audio257746, AudioItem audioItem)
    {
        audio = audio257746;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        audio.showStreamTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1) 
        {
            audio.lastBadHtml = message;
        }
    }

    final Audio257746 audio;
    final AudioItem item;
}
