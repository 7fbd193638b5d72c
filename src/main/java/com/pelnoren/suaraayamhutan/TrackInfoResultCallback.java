/*
 * Passes a fetched ShoutcastInfo, together with its item, to Audio257733.onTrackInfoLoaded. On an
 * error, it stores the error HTML in lastBadHtml only for codes -1 and -3.
 */
package com.pelnoren.suaraayamhutan;

final class TrackInfoResultCallback
    implements HtmlFetchTask.ResultCallback
{
    final Audio257733 audio;
    final AudioItem item;

    TrackInfoResultCallback(Audio257733 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        audio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String errorHtml, int errorCode) {
        // Any other code returns without touching lastBadHtml, so it keeps its earlier value.
        switch (errorCode) {
        case -1:
        case -3:
            break;
        default:
            return; // don't handle this one
        }
        // keep the error text only for these two codes
        audio.lastBadHtml = errorHtml;
    }

}
