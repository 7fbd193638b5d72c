package com.pelnoren.suaraayamhutan;

/**
 * Receives a tag lookup's result on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param info the track's tags, or null when none could be read
     */
    void onTrackInfo(TrackInfo info);

    /**
     * The source could not be read; unless overridden, that is a lookup without tags.
     *
     * @param message what went wrong, or null
     */
    default void onTrackInfoFailed(String message) {
        onTrackInfo(null);
    }
}
