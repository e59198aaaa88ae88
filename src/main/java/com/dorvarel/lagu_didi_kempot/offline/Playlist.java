package com.dorvarel.lagu_didi_kempot.offline;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
