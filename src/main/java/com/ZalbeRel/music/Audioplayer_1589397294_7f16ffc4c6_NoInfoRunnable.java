/*
 * Runnable built for one AudioItem when no track info is available. It closes dialog 3 and calls
 * clearTrackInfo and refreshViews. It then writes the title and location from the item and blanks
 * the other fields before opening dialog 2.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397294_7f16ffc4c6_NoInfoRunnable implements Runnable {
    final Audioplayer_1589397294_7f16ffc4c6 outer;
    final AudioItem audioItem;

    Audioplayer_1589397294_7f16ffc4c6_NoInfoRunnable(Audioplayer_1589397294_7f16ffc4c6 activity, AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1589397294_7f16ffc4c6.clearTrackInfo(this.outer);
        Audioplayer_1589397294_7f16ffc4c6.refreshViews(this.outer);
        // This sets the same fields as the track-info listener but never uses track info, so artist, album and genre
        // are always "".
        this.outer.trackTitle = this.audioItem.title;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.lyrics = "";
        // trackUri takes the item's location, the same source the info listener uses.
        this.outer.trackUri = this.audioItem.location;
        // Reads all six fields when calling setInfo, so it must come after every write above.
        Audioplayer_1589397294_7f16ffc4c6.updateDisplay(this.outer);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
