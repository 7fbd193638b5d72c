package com.pelnoren.suaraayamhutan;

/**
 * Passes shoutcast info results for one item on to the outer Audio257745.
 */
final class Audio257745ResultCallback implements ShoutcastInfoTask.Callback {

    final Audio257745 outer;
    final AudioItem item;

    Audio257745ResultCallback(Audio257745 outer, AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {

        Audio257745.access$3300(outer, item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {

        // Keep the message only for error codes -3 and -1.
        if (code == -3 || code == -1) {

            // Other error codes leave any earlier errorMessage in place.
            outer.errorMessage = message;
        }
    }
}
