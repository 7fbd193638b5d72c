package com.pelnoren.suaraayamhutan;

/**
 * Passes shoutcast info results for one item on to the outer Audio257745.
 */
final class Audio257745ResultCallback implements HtmlFetchTask.ResultCallback {

    final Audio257745 outer;
    final AudioItem item;

    Audio257745ResultCallback(Audio257745 outer, AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {

        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {

        // Keep the url only for error codes -3 and -1, so it is not fetched again.
        if (code == -3 || code == -1) {

            // Other error codes leave any earlier lastFetchedUrl in place.
            outer.lastFetchedUrl = message;
        }
    }
}
