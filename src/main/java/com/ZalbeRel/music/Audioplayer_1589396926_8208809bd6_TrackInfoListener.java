/*
 * Listener given to the base screen that receives a track-info result for the captured item. It
 * closes dialog 3, clears the old info, writes the six fields, pushes them with updateDisplay,
 * refreshes the views and opens dialog 2.
 */
package com.ZalbeRel.music;

/**
 * Fills the track-info fields for the captured item, then shows dialog 2.
 */
final class Audioplayer_1589396926_8208809bd6_TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1589396926_8208809bd6 outer;

    Audioplayer_1589396926_8208809bd6_TrackInfoListener(Audioplayer_1589396926_8208809bd6 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed as soon as a result arrives, whether or not it is null.
        this.outer.removeDialog(3);
        // Old info is cleared before any new field is written.
        Audioplayer_1589396926_8208809bd6.clearTrackInfo(this.outer);
        // The title comes from the item, never from trackInfo.
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The comment is always cleared; no source for it is used here.
        this.outer.trackInfoComment = "";
        // The description comes from the item as well, so only artist, album and year depend on
        // the lookup.
        this.outer.trackInfoDescription = this.item.description;
        // Runs once all six fields hold their new values.
        Audioplayer_1589396926_8208809bd6.updateDisplay(this.outer);
        this.outer.trackInfoRequested = true;
        Audioplayer_1589396926_8208809bd6.refreshViews(this.outer);
        // Shown only after every field and trackInfoRequested are set.
        this.outer.showDialog(2);
    }
}
