/*
 * Hands the result of an HTML fetch for one track to the activity for display, and on some failure
 * reasons records the failed URL in the activity's lastBadHtml field.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257739ResultCallback implements HtmlFetchTask.ResultCallback {
	final Audio257739 activity;
	final AudioItem track;

	Audio257739ResultCallback(Audio257739 activity, AudioItem itemAudio) {
		this.activity = activity;
		track = itemAudio;
	}

	@Override
	public final void onResult(ShoutcastInfo requestResult) {
		activity.showTrackInfo(track, requestResult);
	}

	@Override
	public final void onError(String failedUrl, int failedReason) {
		// Only reasons -3 and -1 record the URL; -2, 0 and any other value are ignored.
		switch (failedReason) {
		case -3:
		case -1:
			activity.lastBadHtml = failedUrl;
			break;
		case -2:
		case 0:
		default:
			break;
		}
	}
}
