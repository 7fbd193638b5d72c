/*
 * Passes the outcome of an HtmlFetchTask for one audio item back to Audio257735: a result shows
 * that item's track info. Error codes -3 and -1 store the message in lastHtml, and every other
 * code is ignored.
 */
package com.pelnoren.suaraayamhutan;

final class AudioItemResultListener
        implements HtmlFetchTask.ResultCallback {

    
    final Audio257735 audio;

    final AudioItem item;


    AudioItemResultListener(Audio257735 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                audio.lastHtml = message;
                break;
        }
    }

}
