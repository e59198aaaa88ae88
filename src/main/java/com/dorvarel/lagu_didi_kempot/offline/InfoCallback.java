/*
 * Single callback receiving a TrackInfo; the player's implementations accept null.
 */
package com.dorvarel.lagu_didi_kempot.offline;

public interface InfoCallback {
    void onInfo(TrackInfo trackInfo);
}
