/*
 * Holds the artist, album and genre read from a track's file, fixed once built, with no check on
 * any of them, so a null passes through.
 */
package com.dorvarel.lagu_didi_kempot.offline;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
