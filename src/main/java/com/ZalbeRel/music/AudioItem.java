/*
 * A plain holder for one playlist track: where it is, how it is shown, its type and its length,
 * with no behaviour of its own.
 */
package com.ZalbeRel.music;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** Position of the track in its playlist. */
    public int index;
    /** A raw resource name, a file path or an http(s) address. */
    public String location;
    public String title;
    public String description;
    public String trackType;
    /** Milliseconds; 0 until the track's tags are read. */
    public long duration;
}
