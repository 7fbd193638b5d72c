package com.pelnoren.suaraayamhutan;

/**
 * Callback for a request made for one track; the track is captured at construction.
 */
final class Audio257739$16 implements HtmlFetchTask.ResultCallback {
	final Audio257739 this$0;
	final AudioItem val$track;

	Audio257739$16(Audio257739 paramMainPlayer, AudioItem itemAudio) {
		this$0 = paramMainPlayer;
		val$track = itemAudio;
	}

	@Override
	public final void onResult(ShoutcastInfo requestResult) {
		// Passes the captured track along with the result.
		this$0.showTrackInfo(val$track, requestResult);
	}

	@Override
	public final void onError(String failedUrl, int failedReason) {
		// Only reasons -3 and -1 record the failed URL; all other reasons are ignored.
		switch (failedReason) {
		case -3:
		case -1:
			this$0.lastBadHtml = failedUrl;
			break;
		case -2:
		case 0:
		default:
			break;
		}
	}
}
