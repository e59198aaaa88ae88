/*
 * Holds the on-device path that a loaded track resolves to, fixed once built.
 */
package com.dorvarel.lagu_didi_kempot.offline;

/**
 * A loaded track: where its file is on this device.
 */
public class TrackData {
    public final String path;

    public TrackData(String path) {
        this.path = path;
    }
}
