package com.pelnoren.suaraayamhutan;

/**
 * Receives a tag lookup's result on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param info the track's tags, or null when none could be read
     */
    void onTrackInfo(TrackInfo info);
}
