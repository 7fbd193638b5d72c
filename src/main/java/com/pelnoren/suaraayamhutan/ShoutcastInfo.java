package com.pelnoren.suaraayamhutan;

/**
 * A live stream's status as its server's 7.html page gives it.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one value that means "no status"; callers compare it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when the page gives none, never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
