/*
 * Carries a stream lookup's result for one captured item back to Audio257741, which passes it to
 * showStreamInfo. Errors only record HTML.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257741ResultCallback implements HtmlFetchTask.ResultCallback {
    final Audio257741 activity;
    final          AudioItem                           item;
    
    Audio257741ResultCallback(final Audio257741 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        // The item is fixed at construction, so the result stays paired with the track it was
        // requested for.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the HTML; any other code keeps the previous lastBadHtml.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
