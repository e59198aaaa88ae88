/*
 * Immutable value for one playlist track; the activity shows its title and description and uses
 * its location as the cache key.
 */
package com.dorvarel.lagu_didi_kempot.offline;

/**
 * One track of a playlist. The location is the track's URL.
 */
public class AudioItem {
    public final String location;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
