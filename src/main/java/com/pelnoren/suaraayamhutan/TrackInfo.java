package com.pelnoren.suaraayamhutan;

/**
 * The tags read from one track. A tag the track does not carry is "".
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
