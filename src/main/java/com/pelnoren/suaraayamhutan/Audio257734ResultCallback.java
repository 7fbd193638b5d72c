/*
 * Receives the outcome of an HtmlFetchTask for one item: a result is passed with that item to
 * showTrackInfo, while an error only records its text.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257734ResultCallback implements HtmlFetchTask.ResultCallback {



	Audio257734ResultCallback(final Audio257734 paramAudio257734, final AudioItem paramAudioItem) {
		audio = paramAudio257734;
		item = paramAudioItem;
    }



	@Override
	public final void onResult(final ShoutcastInfo paramShoutcastInfo) {
		audio.showTrackInfo(item, paramShoutcastInfo);
	}



	@Override
	public final void onError(final String paramString, final int paramInt) {
		// only these error codes keep the text
		if (paramInt == -3 || paramInt == -1) {
			// Any other code leaves lastBadHtml as it was.
			audio.lastBadHtml = paramString;
	    }
	}
	final AudioItem item;
	final Audio257734 audio;
}
