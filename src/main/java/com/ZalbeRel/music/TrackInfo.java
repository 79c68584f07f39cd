/*
 * Holds one track's tags in public fields that are set one by one; the whole object is what
 * TrackInfoListener.onTrackInfo receives.
 */
package com.ZalbeRel.music;

/**
 * The tags read from a track's file; a tag the file lacks stays null, as does the comment,
 * which MediaMetadataRetriever has no key for.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String composer;
    public String comment;
}
