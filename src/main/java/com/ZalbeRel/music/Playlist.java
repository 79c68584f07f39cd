package com.ZalbeRel.music;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<>();
}
