/*
 * Callback for an HtmlFetchTask that hands a fetched ShoutcastInfo and its AudioItem to the
 * owner's showTrackInfo, and on error may record the failing URL on the owner.
 */
package com.pelnoren.suaraayamhutan;

final class ShowTrackInfoCallback implements HtmlFetchTask.ResultCallback {

    final Audio257736 owner;
    final AudioItem item;

    ShowTrackInfoCallback(com.pelnoren.suaraayamhutan.Audio257736 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int errorStatus) {
        // Only these two error codes are remembered as a bad URL.
        if (errorStatus == -3 || errorStatus == -1) {
            // Any other error status leaves lastBadHtml unchanged.
            owner.lastBadHtml = url;
        }
    }
}
