/*
 * Runnable for the case with no track info: it closes dialog 3, clears and refreshes, fills the
 * fields from the item alone, then opens dialog 2.
 */
package com.ZalbeRel.music;

/**
 * Fallback with no track info: shows the title and description only.
 */
final class Audioplayer_1589396926_8208809bd6_NoInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1589396926_8208809bd6 outer;

    Audioplayer_1589396926_8208809bd6_NoInfoRunnable(Audioplayer_1589396926_8208809bd6 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Clearing and refreshing come before the fields are written here; the info listener
        // refreshes afterwards instead.
        Audioplayer_1589396926_8208809bd6.clearTrackInfo(this.outer);
        Audioplayer_1589396926_8208809bd6.refreshViews(this.outer);
        // Title and description are always taken from the item.
        this.outer.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier track do not carry over.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        Audioplayer_1589396926_8208809bd6.updateDisplay(this.outer);
        // Set after updateDisplay has pushed the fields.
        this.outer.trackInfoRequested = true;
        // Shown only after all fields are set.
        this.outer.showDialog(2);
    }
}
