/*
 * Fills the player's track fields from the item alone, setting title and duration and blanking
 * artist, album, genre and extra, then swaps dialog 3 for dialog 2.
 */
package com.ZalbeRel.music;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer.clearTrackInfo(this.owner);
        // Views are refreshed here before the fields are set.
        Audioplayer.refreshViews(this.owner);
        this.owner.trackName = this.item.title;
        this.owner.artistName = "";
        this.owner.albumName = "";
        this.owner.genre = "";
        this.owner.extra = "";
        this.owner.duration = this.item.duration;
        Audioplayer.updateDisplay(this.owner);
        this.owner.infoLoaded = true;
        this.owner.showDialog(2);
    }
}
