/*
 * Hands a stream lookup's result for the item captured at construction to
 * Audio257743.showTrackInfo. Errors only touch lastBadHtml.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257743ResultCallback implements HtmlFetchTask.ResultCallback {

    final Audio257743 owner;
    final AudioItem item;

    Audio257743ResultCallback(Audio257743 paramAudio, AudioItem paramAudioItem)
    {
        owner = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo actionresult)
    {
        // The captured item, not whatever track is current, is paired with the result.
        owner.showTrackInfo(item, actionresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message. All other error codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
